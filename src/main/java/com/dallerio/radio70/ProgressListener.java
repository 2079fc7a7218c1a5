package com.dallerio.radio70;

/**
 * Adds nothing to ProgressListenerBase; it only gives that contract this name.
 */
public interface ProgressListener extends ProgressListenerBase
{
}
