/*
 * Declares an empty final class with only a public no-argument constructor.
 */
package com.mellalor.filemanager;

public final class WebServer$$ExternalSyntheticBackport0 {
   public WebServer$$ExternalSyntheticBackport0() {
   }
}
