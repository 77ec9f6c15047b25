package com.dorravio.home;

import app.ui.HomeUtils;
import app.ui.LinkService;
import app.ui.EventCallback;
import app.ui.SendTask;
import app.ui.TypewriterText;
import app.ui.ThemePalette;
import app.ui.TvSettings;
import app.ui.VoiceInput;
import app.ui.VoiceResultSink;

import app.web.Agent;
import app.web.SessionRecord;
import app.web.StatusSnapshot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Fullscreen view of the linked agents. A tab strip runs across the top with
 * one tab per agent; focusing a tab selects that agent and fills the pane with
 * its identity, current state, recent sessions, pending question and its own
 * transcript of prompts and answers.
 *
 * <p>The footer input sends a prompt to the SELECTED agent. It is locked
 * whenever that agent cannot take one: no PC is linked, there is no agent, the
 * agent is offline, it waits on a question, a prompt to it is still in flight,
 * or it is still busy. While locked, focus is handed back to the agent tabs.
 * Answers stream back into that agent's transcript.
 */
public class AgentActivity extends Activity implements EventCallback {

	public static final int DEFAULT_MODE;

	static {
		DEFAULT_MODE = 0;
	}

	private static final long REFRESH_MS = 1000L;

	public LinearLayout agentTabs;
	public ScrollView transcriptScroll;
	public TextView headerView;
	public TextView transcriptView;
	public TextView promptView;
	public EditText inputField;
	public TextView sendButton;
	public TextView footerView;
	public VoiceInput speechHelper;
	public CharSequence savedHint;

	/** Agent identities and states from the link service's last agent state. */
	public StatusSnapshot agentList = new StatusSnapshot();
	public String selectedAgentId;

	/** Signature of the last built tab set. Re-renders with the same roster must not rebuild them. */
	public String lastTabsKey = "";

	/** Per-agent transcript, kept across tab switches. */
	public final HashMap<String, SpannableStringBuilder> transcripts = new HashMap<>();
	/** In-flight prompts: request id to target agent id. Filters stale replies. */
	public final HashMap<String, String> pendingRequests = new HashMap<>();
	public final SecureRandom random = new SecureRandom();

	/** Flushes buffered answer text into the transcript it belongs to. */
	public final Runnable flushRunnable = new Runnable() {
		@Override
		public void run() {
			if (activeBuffer != null && streamBuffer.length() > 0) {
				activeBuffer.append(streamBuffer);
				streamBuffer.setLength(0);
				// The transcript view shows a copy: the answer appears once it is drawn again.
				render();
			}
		}
	};
	public SpannableStringBuilder activeBuffer;
	public final StringBuilder streamBuffer = new StringBuilder();

	public final Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			render();
		}
	};

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agent);
		ThemePalette.applyTheme(getWindow().getDecorView());
		headerView = findViewById(R.id.agent_header);
		transcriptView = findViewById(R.id.agent_transcript);
		footerView = findViewById(R.id.agent_footer);
		promptView = findViewById(R.id.agent_prompt);
		sendButton = findViewById(R.id.agent_send);
		inputField = findViewById(R.id.agent_input);
		agentTabs = findViewById(R.id.agent_tabs);
		transcriptScroll = findViewById(R.id.agent_scroll);

		final float density = getResources().getDisplayMetrics().density;

		promptView.setText("> ");
		sendButton.setText(getString(R.string.agent_send));
		sendButton.setBackground(ThemePalette.current().buildControlDrawable(density));
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage(inputField.getText().toString());
			}
		});
		inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId != EditorInfo.IME_ACTION_SEND && actionId != EditorInfo.IME_ACTION_DONE) {
					return false;
				}
				sendMessage(v.getText().toString());
				return true;
			}
		});
		footerView.setText(R.string.agent_footer_hint);

		selectedAgentId = getIntent().getStringExtra("agent");
		reloadAgents();
		TypewriterText.animateText(headerView,
			"> agents  ·  " + getString(LinkService.hasPcs() ? R.string.status_named : R.string.status_no_pc),
			260L, true);
		render();
	}

	@Override
	public final void onStart() {
		super.onStart();
		LinkService.addListener(this);
	}

	@Override
	public final void onStop() {
		LinkService.removeListener(this);
		super.onStop();
	}

	@Override
	public final void onResume() {
		super.onResume();
		LinkService.refreshServer();
		render(); // the link may have come up while the screen was off
	}

	@Override
	public final void onEvent(String type, JSONObject message) {
		switch (type) {
			case "clients":
				// Connection state and the agent roster move together.
				headerView.setText("> agents  ·  " + getString(LinkService.hasPcs()
						? R.string.status_named
						: R.string.status_no_pc));
				render();
				break;
			case "agent_activity":
				reloadAgents();
				render();
				break;
			case "agent_ask_state":
				String stateReqId = message.optString("id");
				String stateAgentId = pendingRequests.get(stateReqId);
				if (stateAgentId == null) break;
				boolean waiting = "awaiting_approval".equals(message.optString("state"));
				appendMessage(waiting ? ThemePalette.current().yellow : ThemePalette.current().accent,
						stateAgentId,
						getString(R.string.agent_prompt_label),
						getString(waiting
								? R.string.voice_state_awaiting_approval
								: R.string.voice_state_asking));
				break;
			case "agent_answer":
				String ansReqId = message.optString("id");
				String ansAgentId = pendingRequests.remove(ansReqId);
				if (ansAgentId == null) break; // stale answer for an unknown request
				String name = "agent";
				for (Agent a : agentList.agents) {
					if (a.id.equals(ansAgentId)) { name = a.agentName; break; }
				}
				String replyName = name.toLowerCase(Locale.ROOT);
				appendMessage(ThemePalette.current().cyan, ansAgentId, replyName, "");
				SpannableStringBuilder tabSb = transcripts.get(ansAgentId);
				String delta = message.optString("text", "");
				if (tabSb != null && !delta.isEmpty()) {
					if (activeBuffer != null && activeBuffer != tabSb) {
						// Text still buffered for another transcript; flush it there first.
						activeBuffer.append(streamBuffer);
						streamBuffer.setLength(0);
					}
					activeBuffer = tabSb;
					streamBuffer.append(delta);
					transcriptView.removeCallbacks(flushRunnable);
					transcriptView.post(flushRunnable);
				}
				break;
			case "agent_ask_error":
				String errReqId = message.optString("id");
				String errAgentId = pendingRequests.remove(errReqId);
				if (errAgentId == null) break;
				String errName = getString(R.string.agent_prompt_label);
				String errCode = message.optString("error", "failed");
				String errDetail = message.optString("message", "");
				boolean errLocal = message.optBoolean("local");
				// Map the error code to wording specific enough to act on.
				String errReason;
				switch (errCode) {
					case "not_connected": errReason = getString(R.string.voice_err_not_connected); break;
					case "busy": errReason = getString(errLocal ? R.string.agent_busy_local : R.string.voice_err_busy); break;
					case "not_approved": errReason = getString(R.string.voice_err_not_approved); break;
					case "not_found": errReason = getString(R.string.voice_err_not_found); break;
					case "disabled": errReason = getString(R.string.voice_err_disabled); break;
					case "timeout": errReason = getString(R.string.voice_err_timeout); break;
					case "unsupported": errReason = getString(R.string.voice_err_unsupported); break;
					case "bad_request": errReason = getString(R.string.agent_err_bad_request); break;
					case "cannot_confirm": errReason = getString(R.string.voice_err_unconfirmed); break;
					case "failed": errReason = errDetail.isEmpty()
							? getString(R.string.agent_err_failed)
							: getString(R.string.agent_err_failed) + " " + errDetail; break;
					default: errReason = errDetail.isEmpty() ? errCode : errDetail; break;
				}
				appendMessage(ThemePalette.current().red, errAgentId, errName, errReason);
				break;
		}
	}

	// -- state ---------------------------------------------------------------

	public final Agent selectedAgent() {
		for (Agent a : agentList.agents) if (a.id.equals(selectedAgentId)) return a;
		return null;
	}

	public final void reloadAgents() {
		agentList = StatusSnapshot.fromJson(LinkService.getAgentState());
		if (selectedAgent() == null) {
			selectedAgentId = agentList.agents.isEmpty() ? null : agentList.agents.get(0).id;
		}
	}

	/**
	 * (Re)paints everything: tab strip, composer lock state, transcript. Also
	 * re-triggers itself once a second while something is active so the live
	 * duration ticks.
	 */
	public final void render() {
		transcriptView.removeCallbacks(refreshRunnable);
		boolean linked = LinkService.hasPcs();

		// Rebuild the tab strip only when the roster itself changed: removing
		// the views drops the focused tab. Other changes restyle the existing
		// tabs in the per-tab pass below.
		StringBuilder roster = new StringBuilder();
		for (Agent a : agentList.agents) roster.append(a.id).append('\u0001');
		float tabDensity = getResources().getDisplayMetrics().density;
		if (!roster.toString().equals(lastTabsKey)) {
			// Keep key focus on the strip through the rebuild.
			boolean tabsHadFocus = agentTabs.hasFocus();
			lastTabsKey = roster.toString();
			agentTabs.removeAllViews();
			for (Agent a : agentList.agents) {
				TextView tab = new TextView(this);
				tab.setTypeface(HomeUtils.getAppTypeface(this));
				tab.setTextSize(14f);
				tab.setPadding((int) (10 * tabDensity), (int) (4 * tabDensity),
						(int) (10 * tabDensity), (int) (4 * tabDensity));
				tab.setFocusable(true);
				tab.setBackground(ThemePalette.current().buildControlDrawable(tabDensity));
				tab.setTag(a.id);
				tab.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							selectedAgentId = (String) v.getTag();
							render();
						}
					}
				});
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.setMarginEnd((int) (5 * tabDensity));
				agentTabs.addView(tab, lp);
			}
			// Put focus back on the selected tab.
			if (tabsHadFocus || getCurrentFocus() == null) focusSelectedTab();
		}
		ThemePalette theme = ThemePalette.current();
		int accentSel = TvSettings.loadCached(this).themeDim;
		for (int i = 0; i < agentTabs.getChildCount(); i++) {
			TextView tab = (TextView) agentTabs.getChildAt(i);
			Agent a = agentList.agents.get(i);
			boolean tabSelected = a.id.equals(selectedAgentId);
			SpannableStringBuilder label = new SpannableStringBuilder();
			label.append(spanColored(HomeUtils.statusColor(a.status), HomeUtils.statusGlyph(a.status)))
					.append(' ');
			label.append(spanColored(tabSelected ? accentSel : theme.foreground,
					HomeUtils.ellipsize(16, a.agentName)));
			if (a.needsInput) {
				label.append(' ').append(spanColored(theme.yellow, "!"));
			}
			android.graphics.drawable.Drawable tabBg;
			if (a.needsInput) {
				int yellowBgAlpha = ThemePalette.withAlpha(0.16f, ThemePalette.current().yellow);
				android.graphics.drawable.Drawable[] layers =
						new android.graphics.drawable.Drawable[] {
					new android.graphics.drawable.ColorDrawable(yellowBgAlpha),
					ThemePalette.current().buildControlDrawable(tabDensity)
				};
				tabBg = new android.graphics.drawable.LayerDrawable(layers);
			} else {
				tabBg = ThemePalette.current().buildControlDrawable(tabDensity);
			}
			tab.setBackground(tabBg);
			tab.setText(label);
			tab.setSelected(tabSelected);
		}

		ThemePalette tc = ThemePalette.current();
		int accentHdr = TvSettings.loadCached(this).themeDim;
		promptView.setTextColor(accentHdr);

		SpannableStringBuilder transcript = new SpannableStringBuilder();
		Agent sel = selectedAgent();
		long now = System.currentTimeMillis();
		if (!linked) {
			String linkLine = getString(R.string.status_no_pc);
			transcript.append(spanColored(ThemePalette.themeColor(0xFFFF9E64), linkLine)).append("\n\n");
		}
		int dim = tc.contrastText;
		if (sel == null) {
			transcript.append(spanColored(dim, getString(agentList.enabled
						? R.string.agent_none
						: R.string.agent_disabled)));
		} else {
			// -- identity --
			transcript.append(spanColored(accentHdr, sel.agentName));
			if (!sel.project.isEmpty()) {
				transcript.append(spanColored(dim, "  ·  " + sel.project));
			}
			if (!sel.title.isEmpty()) {
				transcript.append(spanColored(dim, "  —  " + sel.title));
			}
			transcript.append('\n');

			// -- current run --
			String stateLabel = getString(switch (sel.status) {
				case "running" -> R.string.voice_state_running;
				case "thinking" -> R.string.voice_state_thinking;
				case "waiting" -> R.string.voice_state_waiting;
				case "done" -> R.string.voice_state_done;
				case "error" -> R.string.voice_state_error;
				default -> R.string.voice_state_idle;
			});
			transcript.append(spanColored(HomeUtils.statusColor(sel.status),
					HomeUtils.statusGlyph(sel.status) + " " + stateLabel));
			if (!sel.step.isEmpty()) {
				transcript.append("  ").append(sel.step);
			}
			transcript.append(spanColored(dim, "  " + StatusSnapshot.formatDuration(
							agentList.liveElapsed(sel, now))))
					.append("\n\n");

			// -- recent sessions --
			for (SessionRecord s : sel.steps) {
				String scope = s.scope;
				String mark = "error".equals(scope) ? "✗"
						: "running".equals(scope) ? "●" : "✓";
				int markCol = "error".equals(scope) ? tc.red
						: "running".equals(scope) ? tc.accent : tc.green;
				long time = StatusSnapshot.parseTimestamp(s.id);
				String stamp = time < 0 ? "        "
						: new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.ROOT).format(new java.util.Date(time));
				transcript.append(spanColored(dim, stamp)).append(' ')
						.append(spanColored(markCol, mark)).append(' ')
						.append(s.device).append('\n');
			}

			// -- a pending question, when the agent is blocked on one --
			if (sel.needsInput) {
				transcript.append('\n');
				int from = transcript.length();
				transcript.append("? ").append(
						sel.question.isEmpty() ? getString(R.string.agent_question_fallback) : sel.question);
				transcript.setSpan(new ForegroundColorSpan(tc.yellow),
						from, transcript.length(), 0);
				int tint = ThemePalette.withAlpha(0.16f, tc.yellow);
				transcript.setSpan(new BackgroundColorSpan(tint),
						from, transcript.length(), 0);
				transcript.append('\n')
						.append(spanColored(dim, "  " + getString(R.string.agent_question_hint)))
						.append('\n');
			}

			// -- this agent's transcript: what was sent, and what came back --
			SpannableStringBuilder sb = transcripts.get(sel.id);
			if (sb != null && sb.length() > 0) {
				transcript.append('\n').append(sb);
			}
		}
		transcriptView.setText(transcript);

		// Scroll to the newest line once the text has been laid out.
		transcriptScroll.post(new Runnable() {
			@Override
			public void run() { transcriptScroll.fullScroll(View.FOCUS_DOWN); }
		});

		// -- when can a prompt be sent, and why not? --
		String lockReason = null;
		if (!linked) lockReason = getString(R.string.status_no_pc);
		else if (sel == null) lockReason = getString(R.string.agent_none);
		else if (!sel.canAsk) lockReason = getString(R.string.agent_offline);
		else if (sel.needsInput) lockReason = getString(R.string.agent_question_hint);
		// A finished agent (done / idle) is ready for another round unless a
		// prompt to it is still in flight.
		else if (sel.canAsk && ("done".equals(sel.status) || "idle".equals(sel.status)
				|| "error".equals(sel.status)))
			lockReason = pendingRequests.containsValue(sel.id) ? getString(R.string.voice_state_asking) : null;
		// Still running the previous prompt.
		else lockReason = getString(R.string.agent_busy);

		boolean locked = lockReason != null;
		// A disabled control cannot keep focus: hand it to the tabs first so
		// the next arrow key has somewhere to go.
		if (locked && (inputField.hasFocus() || sendButton.hasFocus())
				&& agentTabs.getChildCount() > 0) {
			focusSelectedTab();
		}
		inputField.setEnabled(!locked);
		inputField.setFocusable(!locked);
		sendButton.setEnabled(!locked);
		sendButton.setFocusable(!locked);
		sendButton.setAlpha(locked ? 0.4f : 1f);
		inputField.setHint(locked ? lockReason : getString(R.string.agent_input_hint));

		// Tick the live duration while anything can change underneath us.
		if (agentList.hasActive() && linked) {
			transcriptView.postDelayed(refreshRunnable, REFRESH_MS);
		}
	}

	/** Hands focus to the tab of the selected agent, if there is one. */
	public final void focusSelectedTab() {
		for (int i = 0; i < agentTabs.getChildCount(); i++) {
			if (agentTabs.getChildAt(i).getTag().equals(selectedAgentId)) {
				agentTabs.getChildAt(i).requestFocus();
				break;
			}
		}
	}

	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_VOICE_ASSIST) {
			onMicPressed();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	public final void onMicPressed() {
		if (!inputField.isEnabled()) return;

		if (speechHelper == null) {
			speechHelper = new VoiceInput(this,
				getString(R.string.voice_prompt),
				new VoiceResultSink() {
					@Override
					public void showResults(java.util.List results) {
						String text = (String) results.get(0);
						restoreHint(text);
						sendMessage(text);
					}
					@Override
					public void showError(String hint) {
						restoreHint(hint);
					}
					@Override
					public void showPartial(String text) {
					}
				});
		}
		savedHint = inputField.getHint();
		speechHelper.checkPermissionAndStart();
	}

	public final void restoreHint(String replacement) {
		if (speechHelper != null) speechHelper.destroyRecognizer();
		if (savedHint != null) {
			inputField.setHint(replacement != null ? replacement : savedHint);
			savedHint = null;
		}
		if ("No speech recognizer on this TV: type instead.".equals(replacement)) inputField.requestFocus();
	}

	public final void sendMessage(String text) {
		String prompt = text == null ? "" : text.trim();
		Agent target = selectedAgent();
		if (prompt.isEmpty() || target == null || !inputField.isEnabled()) return;

		final int MAX_ASK_CODE_POINTS = 2000;
		if (prompt.codePointCount(0, prompt.length()) > MAX_ASK_CODE_POINTS) {
			int end = prompt.offsetByCodePoints(0, MAX_ASK_CODE_POINTS);
			prompt = prompt.substring(0, end);
		}

		// Random request id echoed by the answer; the top bit is forced so the
		// hex form always has 16 digits.
		String requestId = Long.toHexString(random.nextLong() | Long.MIN_VALUE);
		inputField.setText("");
		pendingRequests.put(requestId, target.id);
		appendMessage(ThemePalette.current().green, target.id,
				getString(R.string.agent_user_label), prompt);
		String agentId = target.id;
		LinkService service = LinkService.instance;
		if (service != null && service.isRunning() && service.server.clients.size() != 0) {
			LinkService.executor.execute(new SendTask(service, requestId, agentId, prompt));
		} else {
			LinkService.reportAskError(requestId, agentId, "not_connected");
		}
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (speechHelper != null) speechHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (speechHelper != null) speechHelper.onPermissionResult(requestCode, grantResults);
	}

	@Override
	public final void onPause() {
		transcriptView.removeCallbacks(refreshRunnable);
		if (speechHelper != null)
		{
			SpeechRecognizer r = (SpeechRecognizer) speechHelper.recognizer;
			if (r != null) restoreHint(null);
		}
		super.onPause();
	}

	@Override
	public final void attachBaseContext(Context base) {
		super.attachBaseContext(TvSettings.localizedContext(base));
	}

	/**
	 * Appends a "label&gt; text" line to this agent's transcript buffer and
	 * re-renders.
	 */
	public final void appendMessage(int labelColor, String agentId, String label, String text) {
		SpannableStringBuilder sb = transcripts.get(agentId);
		if (sb == null) { sb = new SpannableStringBuilder(); transcripts.put(agentId, sb); }
		if (sb.length() > 0) sb.append('\n');
		int from = sb.length();
		sb.append(label).append("> ");
		sb.setSpan(new ForegroundColorSpan(labelColor), from, sb.length(), 0);
		sb.append(text);
		render();
	}

	/** Builds a SpannableString with the given foreground color applied to the entire range. */
	public static SpannableString spanColored(int color, String content) {
		SpannableString span = new SpannableString(content);
		span.setSpan(new ForegroundColorSpan(color), 0, span.length(), 0);
		return span;
	}
}
