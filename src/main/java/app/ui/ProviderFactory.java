/*
 * Each create() call returns a new LanHttpDataSource built with this factory's kind.
 */
package app.ui;

import app.source.DataSource;
import source.SourceFactory;

public final class ProviderFactory implements SourceFactory
{
  public final int kind;

  public ProviderFactory(int kind) { this.kind = kind; }

  @Override
  public DataSource create()
  {
    return new LanHttpDataSource(kind);
  }
}
