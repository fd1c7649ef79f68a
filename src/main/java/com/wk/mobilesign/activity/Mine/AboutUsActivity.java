package com.wk.mobilesign.activity.Mine;

/**
 * The app's "about us" page: the PDF reader's, which shows the app's name and version.
 */
public class AboutUsActivity extends com.pelverix.pdf.reader.ui.AboutUsActivity {
}
