/*
 * Declares an empty final class with only a public no-argument constructor.
 */
package com.mellalor.filemanager;

public final class WebServer$$ExternalSyntheticBackport1 {
   public WebServer$$ExternalSyntheticBackport1() {
   }
}
