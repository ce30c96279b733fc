/*
 * Holds the default file-provider authority used when the manifest lookup fails.
 */
package com.wellavex.oblevel.ppsdk.define;

public final class ConstDefine
{
    public static final String FileProviderAuthority = "com.wellavex.oblevel.ppsdk.fileprovider";
}
