/*
 * Lets the scripture screens share one AppConfig and one AudioFileResolver through a single
 * object, with no mutable state of its own.
 */
package org.renvaren.app.android.scripture;

import app.common.AppConfig;
import app.common.AppDefinition;

import org.renvaren.app.android.scripture.audio.AudioFileResolver;

// What the scripture screens share: the app's config and the audio file resolver.
public class ScriptureContext
{
	private final AppConfig appConfig;
	private final AudioFileResolver audioFileResolver;

	public ScriptureContext(AppConfig appConfig, AudioFileResolver audioFileResolver)
	{
		this.appConfig = appConfig;
		this.audioFileResolver = audioFileResolver;
	}

	public AppConfig getAppConfig()
	{
		return appConfig;
	}

	/**
	 * Reads the definition from the config on every call instead of storing a copy.
	 */
	public AppDefinition getAppState()
	{
		return appConfig.getAppDefinition();
	}

	public AudioFileResolver getAudioFileResolver()
	{
		return audioFileResolver;
	}
}
