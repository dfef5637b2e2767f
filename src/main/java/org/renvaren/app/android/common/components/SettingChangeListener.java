/*
 * Callback that receives a Setting after it has changed.
 */
package org.renvaren.app.android.common.components;

import app.common.config.settings.Setting;

public interface SettingChangeListener
{
	void onSettingChanged(Setting option);
}
