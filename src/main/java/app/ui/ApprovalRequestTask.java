/*
 * Opens the question screen for one approval request on behalf of the link service and passes it
 * the session id, question, options, timeout and an extra detail text. If starting that screen
 * throws a runtime exception, the exception is logged as a warning and nothing else happens.
 */
package app.ui;

import com.dorravio.home.AgentQuestionActivity;
import com.dorravio.home.R;

import java.util.List;

public final class ApprovalRequestTask implements Runnable
{
	public final LinkService agent;
	public final String sessionId;
	public final String question;
	public final List options;
	public final long timeout;
	public final String detail;

	public ApprovalRequestTask(LinkService agent, String sessionId, String question, List options, long timeout, String detail)
	{
		this.agent = agent;
		this.sessionId = sessionId;
		this.question = question;
		this.options = options;
		this.timeout = timeout;
		this.detail = detail;
	}

	@Override public final void run()
	{
		// The agent.getClass() call sits before the try block, so a null agent fails with
		// NullPointerException that the catch does not handle. The screen title comes from the
		// setting_web_settings string resource, and "detail" is added as an extra on the intent
		// that createIntent builds.
		final String id=sessionId;final String qid=question;final List options=this.options;final long timeout=this.timeout;final String detail=this.detail;final LinkService agent=this.agent;agent.getClass();{try{android.content.Context ctx=agent.context;ctx.startActivity(AgentQuestionActivity.createIntent(ctx,id,ctx.getString(R.string.setting_web_settings),qid,options,timeout).putExtra("detail",detail));}catch(RuntimeException e){android.util.Log.w("OmarchyLink","web approval: "+e);}}
	}
}
