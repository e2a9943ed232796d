package com.mellalor.filemanager;

import java.util.ArrayList;

public interface UIListener {
    /** Called with every operation that the web server logged so far, oldest first. */
    void onUpdateUI(ArrayList<String> oplist);
}
