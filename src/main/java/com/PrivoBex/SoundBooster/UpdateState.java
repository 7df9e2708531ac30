/*
 * Lists the stages of an update, from initialization to close.
 */
package com.PrivoBex.SoundBooster;

enum UpdateState {
    updateStateInit,
    updateStateDownloading,
    updateStateDownloaded,
    updateStateRunning,
    updateStateDone,
    updateStateClose,
}
