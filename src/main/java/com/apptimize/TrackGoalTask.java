/*
 * Records a goal by name with Apptimize.core, entirely under Apptimize.lock. It first asks
 * callGuard, when one is set, to log the call, and stops if that returns false. It then warns and
 * stops if core is unset or goalName is null.
 */
package com.apptimize;

final class TrackGoalTask implements Runnable {
  final String goalName;

  private static final String[] MESSAGES;

  // Decodes the XOR-masked message strings.
  static {
    String[] encoded = new String[] { "", "", "" };
    MESSAGES = new String[encoded.length];
    for(int i = 0; i < encoded.length; i++) {
      char[] chars = encoded[i].toCharArray();
      // Same repeating five-mask scheme as in RealtimeConnection, with this class's own mask
      // values.
      for(int j = 0; j < chars.length; j++) {
        int mask;
        switch(j % 5) {
        case 0:
          mask = 110;
          break;
        case 1:
          mask = 122;
          break;
        case 2:
          mask = 36;
          break;
        case 3:
          mask = 17;
          break;
        default:
          mask = 22;
          break;
        }
        chars[j] = (char)(chars[j] ^ mask);
      }
      MESSAGES[i] = new String(chars).intern();
    }
  }

  TrackGoalTask(final String goalName) {
    this.goalName = goalName;
  }

  @Override
  public void run() {
    synchronized(Apptimize.lock) {
      if(Apptimize.callGuard != null &&
        !Apptimize.callGuard.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, MESSAGES[1]))
      {
        return;
      }

      // Checked after the guard, so a rejected call logs nothing about a missing core.
      if(Apptimize.core == null) {
        ApptimizeLog.warningSystem(Apptimize.TAG, MESSAGES[0]);
        return;
      }

      if(goalName == null) {
        ApptimizeLog.warningSystem(Apptimize.TAG, MESSAGES[2]);
        return;
      }

      Apptimize.core.trackGoal(goalName);
    }
  }
}
