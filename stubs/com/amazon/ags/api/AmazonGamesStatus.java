/*
 * Stand-in for Amazon's GameCircle game service, which no registry serves:
 * a plain in-memory service with only the members that WhisperSyncWrapper calls.
 */
package com.amazon.ags.api;

/**
* Why the service is not ready. The in-memory
* service is always ready, so it names none.
*/
public enum AmazonGamesStatus
{
}
