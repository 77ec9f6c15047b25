/*
 * Runs one settings-menu action, selected by kind, that moves a setting to its next value. The
 * current value is read from the TvSettings snapshot, the next one is computed, and
 * MainActivity.applyConfig gets a section, a display label and a writer object that stores it.
 * Booleans flip, and list-valued settings step forward and wrap. handle always returns true.
 */
package app.ui;

import com.dorravio.home.MainActivity;

import app.homeassistant.LightHubs;

@SuppressWarnings({"rawtypes","unchecked"})
public final class PluginToggleAction implements ActionHandler
{
	public final int kind;
	public final MainActivity activity;
	public final TvSettings settings;

	public PluginToggleAction(MainActivity activity, TvSettings settings, int kind)
	{
		this.kind = kind;
		this.activity = activity;
		this.settings = settings;
	}

	@Override public final boolean handle(TextUpdate bridge)
	{
		final TvSettings t=settings;final MainActivity a=activity;
		switch(kind)
		{
			case 0:
			{
				final int columnCount=MainActivity.columnCount;a.getClass();{{final boolean next=!t.spacexTv;a.applyConfig("plugins","SpaceX TV (com.example.spacex-tv)",new BoolSettingWriter(10,next));return true;}}
			}
			case 1:
			{
				final int columnCount=MainActivity.columnCount;a.getClass();{{final boolean next=!t.radioPlugin;a.applyConfig("plugins","Radio (com.dorravio.radio) · mini player",new IntBoolSetting(0,next));return true;}}
			}
			case 2:
			{
				// Steps through the key list, wrapping around. A value not in the list gives
				// indexOf -1, so it moves to index 0 "off"; "play_pause" also wraps to "off".
				final int columnCount=MainActivity.columnCount;a.getClass();{final java.util.List ks=java.util.Arrays.asList("off","red","green","yellow","blue","play_pause");final String nk=(String)ks.get((ks.indexOf(t.radioKey)+1)%ks.size());a.applyConfig("plugins","Radio · play / pause key",new SettingWriter3(7,nk));return true;}
			}
			case 3:
			{
				final int columnCount=MainActivity.columnCount;a.getClass();{{final boolean next=!t.grokbotPlugin;a.applyConfig("plugins","Grok Bot Companion (TV) · experimental (@jdoe, MIT)",new IntBoolSetting(14,next));return true;}}
			}
			case 4:
			{
				final int columnCount=MainActivity.columnCount;a.getClass();{{final boolean next=!t.omastorm;a.applyConfig("plugins","Omastorm (@asmith, MIT)",new IntBoolSetting(11,next));return true;}}
			}
			case 5:
			{
				// This case makes no config write. It shows "…" on the bridge and posts background
				// work for the stored ip through LightHubs.
				final int columnCount=MainActivity.columnCount;a.getClass();{final String ip=t.ambilightTvIp;final ValueCallable result=new ValueCallable(1,ip);bridge.setText("…");LightHubs.post(new BackgroundTask3(a,result,bridge,7));return true;}
			}
			case 6:
			{
				// After saving, it also calls LinkService.sendSettings, as case 7 does.
				final int columnCount=MainActivity.columnCount;a.getClass();{{final boolean next=!t.livingRadar;a.applyConfig("screensaver","  Omastorm radar",new BoolSettingWriter(18,next));LinkService.sendSettings();return true;}}
			}
			case 7:
			{
				final int columnCount=MainActivity.columnCount;a.getClass();{{final boolean next=!t.livingGithub;a.applyConfig("screensaver","  GitHub",new IntBoolSetting(15,next));LinkService.sendSettings();return true;}}
			}
			case 8:
			{
				final int columnCount=MainActivity.columnCount;a.getClass();{{final boolean next=!t.sound;a.applyConfig("screensaver","Aquarium ST3 Synth Audio",new BoolSettingWriter(12,next));return true;}}
			}
			case 9:
			{
				final int columnCount=MainActivity.columnCount;a.getClass();{{final boolean next=!t.companionOverlay;a.applyConfig("grok-bot","Floating companion on the home screen",new BoolSettingWriter(15,next));return true;}}
			}
			case 10:
			{
				// An unmatched corner leaves next at cornerPositions[0]; the last corner wraps
				// back to the first.
				final int columnCount=MainActivity.columnCount;a.getClass();{final String cycle=OmarchyUtils.normalizeCorner(t.companionCorner);{String next=OmarchyUtils.cornerPositions[0];for(int i=0;i<4;i++){if(OmarchyUtils.cornerPositions[i].equals(cycle)){next=OmarchyUtils.cornerPositions[(i+1)%4];break;}}a.applyConfig("grok-bot","Companion corner",new SettingApplier(28,next));return true;}}
			}
			case 11:
			{
				// If the current offset is not in the list, the loop ends with i=5, so (5+1)%5
				// picks 24. For example, an offset of 30 becomes 24, and 160 wraps to 0.
				final int columnCount=MainActivity.columnCount;a.getClass();{final int[] offsets={0,24,48,96,160};{int i;for(i=0;i<offsets.length;i++)if(offsets[i]==t.companionOffsetX)break;final int next=offsets[(i+1)%offsets.length];a.applyConfig("grok-bot","Companion offset (sideways · up/down, dp)",new SettingWriter(next,8));return true;}}
			}
			case 12:
			{
				// after the last of the 14 shapes the setting is cleared
				final int columnCount=MainActivity.columnCount;a.getClass();{{final String cycle=t.companionShape.isEmpty()?ColorUtils.defaultName:(ColorUtils.paletteIndex(t.companionShape)==13?"":RemotePaneUtils.shapeNames[(ColorUtils.paletteIndex(t.companionShape)+1)%14]);a.applyConfig("grok-bot","Companion shape (John Doe's 14)",new SettingApplier(12,cycle));return true;}}
			}
			case 13:
			{
				// When colorIndex+1 is 11 or more, the colour is cleared to "".
				final int columnCount=MainActivity.columnCount;a.getClass();{{final int ci=ColorUtils.colorIndex(t.companionColor)+1;final String next=ci<11?ColorUtils.colorNames[ci]:"";a.applyConfig("grok-bot","Companion colour",new SettingApplier(13,next));return true;}}
			}
			case 14:
			{
				// Unmatched sizes go to "medium", and the third size wraps to the first.
				final int columnCount=MainActivity.columnCount;a.getClass();{final String cycle=OmarchyUtils.normalizeSize(t.companionSize);{String next="medium";for(int i=0;i<3;i++){if(OmarchyUtils.sizeNames[i].equals(cycle)){next=OmarchyUtils.sizeNames[(i+1)%3];break;}}a.applyConfig("grok-bot","Companion size",new SettingWriter3(1,next));return true;}}
			}
			case 15:
			{
				final int columnCount=MainActivity.columnCount;a.getClass();{{final boolean next=!t.companionBadge;a.applyConfig("grok-bot","Companion name badge",new IntBoolSetting(4,next));return true;}}
			}
			case 16:
			{
				final int columnCount=MainActivity.columnCount;a.getClass();{{final boolean next=!t.companionAnim;a.applyConfig("grok-bot","Companion animation (bob, blink, look around, sleep, drift)",new BoolSettingWriter(8,next));return true;}}
			}
			case 17:
			{
				// Only the exact value "ask" switches to the other agent; any other value,
				// including empty, becomes "ask".
				final int columnCount=MainActivity.columnCount;a.getClass();{final String next="ask".equals(t.companionAgent)?"grokbot":"ask";a.applyConfig("grok-bot","Companion agent",new SettingWriter3(6,next));return true;}
			}
			case 18:
			{
				final int columnCount=MainActivity.columnCount;a.getClass();{{final boolean next=!t.antiBurnIn;a.applyConfig("layout","OLED anti-burn-in drift",new IntBoolSetting(2,next));return true;}}
			}
			default:
			{
				// The ambilight mode sequence is supplied by AmbilightClient.nextMode.
				final int columnCount=MainActivity.columnCount;a.getClass();{final String next=AmbilightClient.nextMode(t.ambilightMode);a.applyConfig("layout","Ambilight / Bias lighting",new SettingApplier(22,next));return true;}
			}
		}
	}
}
