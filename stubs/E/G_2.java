// A small stand-in for the media library's media-source event listener (E.G_2), which is not served here.
package E;

import java.io.IOException;

public interface G_2 {
    void e(int windowIndex, C_2 periodId, t_2 loadInfo, y_2 loadData, IOException error, boolean canceled);

    void g(int windowIndex, C_2 periodId, t_2 loadInfo, y_2 loadData);

    void t(int windowIndex, C_2 periodId, y_2 loadData);

    void i(int windowIndex, C_2 periodId, t_2 loadInfo, y_2 loadData);

    void v(int windowIndex, C_2 periodId, y_2 loadData);

    void n(int windowIndex, C_2 periodId, t_2 loadInfo, y_2 loadData);
}
