/*
 * A single-value enum: every track is played by streaming it from its uri.
 */
package com.peldador.kicauburungkutilangribut;

/** How tracks are played: streamed from their uri. */
public enum PlayerType {
	STREAM
}
