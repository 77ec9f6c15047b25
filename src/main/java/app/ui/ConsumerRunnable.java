/*
 * Passes the stored string to the stored consumer when run. Every kind does the same thing, so
 * kind has no effect on the result.
 */
package app.ui;

import java.util.function.Consumer;

public final class ConsumerRunnable implements Runnable
{
	public final int kind;
	public final Consumer consumer;
	public final String value;

	public ConsumerRunnable(Consumer consumer, String value, int kind)
	{
		this.kind = kind;
		this.consumer = consumer;
		this.value = value;
	}

	@Override public final void run()
	{
		switch(kind)
		{
			case 0:consumer.accept(value);return;
			case 1:
				consumer.accept(value);return;
			default:
				consumer.accept(value);return;
		}
	}
}
