/*
 * Holds the audio-jack communication parameters for one channel, along with its connection type.
 * clone delegates to copy, which takes a field-by-field Object.clone and then replaces audioData
 * with its own copy. The copy therefore shares the same audioCache object as the original. load
 * and save move audioData through a NamedCache keyed by device ID.
 */
package com.landicorp.robert.comm.api;

import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.robert.comm.setting.NamedCache;

public final class AudioChannel implements Cloneable {
	private final static String AUDIO_KEY = "audio";
	public enum ConnectionType {
		TYPE_AUDIOJACK,
		TYPE_BLUETOOTH;
	}
	
	private AudioCommParam audioData=new AudioCommParam();
	private ConnectionType type;
	
	private NamedCache<AudioCommParam> audioCache = new NamedCache<AudioCommParam>(AUDIO_KEY);

	@Override
	public final Object clone() throws CloneNotSupportedException {
		return this.copy();
	}

	public AudioChannel()
	{
	}

	private AudioChannel(AudioChannel audiochannel) {
		this.audioData=audiochannel.audioData;
		this.type=audiochannel.type;
	}
	/**
	 * Only TYPE_AUDIOJACK uses data, casting it to AudioCommParam and copying it. For other types,
	 * data is ignored and audioData keeps the default new AudioCommParam.
	 */
	public AudioChannel(Object data, ConnectionType type){		
		this.type=type;
		switch (this.type) {
		case TYPE_AUDIOJACK:
			this.audioData=((AudioCommParam)data).copy();
			break;
		default:
			break;
		}

	}
	
	public final AudioCommParam getAudio() {
		return this.audioData;
	}
	@SuppressWarnings("unused")
	private Object getByType(ConnectionType type) {
		Object obj = null;		
		switch (type) {
		case TYPE_AUDIOJACK:
			obj = audioData;
			break;
		default:
			break;
		}
		return obj;
	}

	@Override
	public final synchronized String toString() {
		String s="";
		if(audioData!=null){
			s=s+audioData.toString();
		}
		return s;
	}
	private synchronized AudioChannel copy() {
		AudioChannel newac = null;
		try {
			newac = (AudioChannel)super.clone();
			if(this.audioData!=null){
				newac.audioData=this.audioData.copy();
			}else{
				newac.audioData = null;
			}
			
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return newac;
	}

	/**
	 * Replaces audioData with the cache entry even when that entry is null, then reports whether
	 * one was found.
	 */
	private synchronized boolean load(String deviceID) {
		this.audioData = audioCache.load(deviceID);
		return (this.audioData != null);

	}

	private synchronized boolean save(String deviceID) {
		if(this.audioData==null)
			return false;
		return audioCache.save(deviceID, this.audioData);
	}
}
