// Plain stand-in for the plug-in SDK's download manager provider (an ad SDK, not rebuilt).
package com.mintegral.msdk.mtgdownload;

public class c {
}
