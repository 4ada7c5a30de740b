package com.calranor.jdnow.chromecastandroidplugin;

/**
 * Class of error identifiers sent to Unity JD.
 */
public class RemoteSessionErrorCodes
{
    public static final int NO_ERROR = 0;
    /**
     * Plain int constants, so renumbering changes the values other code receives.
     */
    public static final int GOOGLE_PLAY_SERVICES_UPDATE_REQUIRED = 1;
}
