// Part of the host (stand-in for React Native's runtime): a stand-in that host input lines set up.
package standin;

public interface StandIn {
  /**
   * Handles one input line: {@code words} are its words, split at spaces outside JSON values, with
   * a leading "device" dropped ({@code device radar AA:..} gives {@code radar AA:..}).
   */
  void line(HostSession host, String[] words) throws Exception;
}
