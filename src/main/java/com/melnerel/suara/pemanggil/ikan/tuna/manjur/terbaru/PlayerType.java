package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

/**
 * How tracks reach the player: streamed from where they are.
 */
public enum PlayerType {
    /**
     * The only type, so tracks always stream from their uri.
     */
    STREAM
}
