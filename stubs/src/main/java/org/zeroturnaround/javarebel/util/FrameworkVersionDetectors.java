// Stand-in for the host's FrameworkVersionDetectors: only named (imported), never used.
package org.zeroturnaround.javarebel.util;

public class FrameworkVersionDetectors {
}
