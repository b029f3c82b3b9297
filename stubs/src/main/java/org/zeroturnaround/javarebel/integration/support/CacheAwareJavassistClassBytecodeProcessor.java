// Stand-in for the host's CacheAwareJavassistClassBytecodeProcessor: the stand-in host keeps no
// class cache, so it works as JavassistClassBytecodeProcessor does.
package org.zeroturnaround.javarebel.integration.support;

public abstract class CacheAwareJavassistClassBytecodeProcessor extends JavassistClassBytecodeProcessor {
}
