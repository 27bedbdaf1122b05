// Stand-in for bStats' 1.x BungeeCord client, which the plug-in once shaded under this name; that form
// is not served. It keeps the charts and, on the proxy's scheduler, reads them and writes their values
// to the plug-in's logger, where the real client would send them to the bStats service.
package dev.zalderel.bot_sentry.metrics;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.md_5.bungee.api.plugin.Plugin;

public final class Metrics {

  private final List<SingleLineChart> charts = new CopyOnWriteArrayList<>();

  public Metrics(Plugin plugin) {
    plugin.getProxy().getScheduler().schedule(plugin, () -> {
      for (SingleLineChart chart : charts) {
        try {
          // A value of 0 is logged here; bStats' SingleLineChart skips it.
          plugin.getLogger().info(chart.chartId + ": " + chart.value.call());
        } catch (Exception exception) {
          plugin.getLogger().log(Level.WARNING, "Could not read chart " + chart.chartId, exception);
        }
      }
    }, 1, 1800, TimeUnit.SECONDS);
  }

  public void addCustomChart(SingleLineChart chart) {
    charts.add(chart);
  }

  public static final class SingleLineChart {

    private final String chartId;
    private final Callable<Integer> value;

    public SingleLineChart(String chartId, Callable<Integer> value) {
      this.chartId = chartId;
      this.value = value;
    }
  }
}
