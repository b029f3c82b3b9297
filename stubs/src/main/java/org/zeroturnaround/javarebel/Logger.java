// Stand-in for the host's Logger: echo always prints, log and trace only with -Drebel.log=true.
package org.zeroturnaround.javarebel;

public class Logger {

  private static final boolean LOG = Boolean.getBoolean("rebel.log");

  private final String prefix;

  Logger(String prefix) {
    this.prefix = prefix;
  }

  public Logger productPrefix(String product) {
    return new Logger(product + ": ");
  }

  public boolean isTraceEnabled() {
    return LOG;
  }

  public void trace(String msg) {
    log(msg);
  }

  public void log(String msg) {
    if (LOG) {
      echo(msg);
    }
  }

  public void echo(String msg) {
    System.out.println("[host] " + prefix + msg);
  }

  public void error(Throwable t) {
    if (LOG) {
      errorEcho(t);
    }
  }

  public void errorEcho(Throwable t) {
    System.out.print("[host] " + prefix);
    t.printStackTrace(System.out);
  }

}
