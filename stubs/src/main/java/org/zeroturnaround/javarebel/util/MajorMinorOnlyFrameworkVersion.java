// Stand-in for the host's MajorMinorOnlyFrameworkVersion: only named (imported), never used.
package org.zeroturnaround.javarebel.util;

public class MajorMinorOnlyFrameworkVersion {
}
