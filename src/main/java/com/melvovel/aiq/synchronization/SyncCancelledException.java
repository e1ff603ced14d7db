package com.melvovel.aiq.synchronization;

/**
 * An exception used to stop the update sequence without having to worry about any control flow structures
 * set up along the way.
 *
 * It will cause the update sequence to stop from any point.
 */
public class SyncCancelledException extends RuntimeException { }
