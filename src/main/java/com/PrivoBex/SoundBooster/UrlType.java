/*
 * Two kinds of URL request: a download and an update check.
 */
package com.PrivoBex.SoundBooster;

enum UrlType {

    urlTypeDownload,
    urlTypeCheckUpdate
}
