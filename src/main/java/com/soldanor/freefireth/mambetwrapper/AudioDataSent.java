/*
 * Public int fields named exactly after the message's JSON keys.
 */
package com.soldanor.freefireth.mambetwrapper;

/**
 * Payload of the ExternalAudioDataSent and UnityAudioDataSent messages: {"id":..,"length":..}.
 */
public class AudioDataSent {
    public int id;
    public int length;
}
