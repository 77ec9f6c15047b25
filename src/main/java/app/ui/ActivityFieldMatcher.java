/*
 * A BooleanSupplier that reads the activity's field only when asked, so each call compares the
 * captured string with that field's value at that moment.
 */
package app.ui;

import android.app.Activity;

import com.dorravio.home.GrokbotDirectActivity;
import com.dorravio.home.OfficeActivity;

import java.util.function.BooleanSupplier;

/**
 * Checks whether the request id stored on the activity still equals the
 * captured one.
 */
public final class ActivityFieldMatcher implements BooleanSupplier {
	 public final int kind;
	 public final Activity activity;
	 public final String expected;
	 public ActivityFieldMatcher(Activity activity, String expected, int kind) {this.kind=kind; this.activity=activity; this.expected=expected;}
	@Override
	public final boolean getAsBoolean() {
		 // Kind 0 reads GrokbotDirectActivity.pendingRequestId and any other kind reads
		 // OfficeActivity.activeAskId; the activity must be of the matching type or the cast
		 // throws, and a null field simply yields false.
		 switch(kind)
		 {
			 case 0:
				 return expected.equals(((GrokbotDirectActivity) activity).pendingRequestId);

			default:
                return expected.equals(((OfficeActivity) activity).activeAskId);

		 }
	 }
}
