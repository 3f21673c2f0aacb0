/*
 * Runs external commands through ProcessBuilder, echoing the command and its settings unless
 * silent is set. It then either prints the child's stdout and stderr or copies them into writers
 * the caller supplies. getProcessArgs normalizes a call's arguments: an optional leading options
 * map, nested lists flattened, the executable path localized, a cmd /c wrapper on Windows, and a
 * working directory taken from cd or else defaultDir. run starts the process, pumps each stream on
 * its own thread, and waits for the exit code and both threads before returning or throwing. call
 * lets a closure use run and cd unqualified.
 */
package com.talsatra.releng.processrunner

/**
 * ProcessRunner is a utility to perform an exec and capture its output
 */

class ProcessRunner {
  /**
   * The regex match is coerced to Boolean, true when os.name contains "Windows".
   */
  final static Boolean isWindows = (System.getProperty('os.name') =~ /Windows/)
  /**
   * Static fallback read by the constructor when options gives no defaultDir, so it must be set
   * before construction.
   */
  static String defaultDefaultDir
  File defaultDir
  /**
   * Set by cd; used ahead of defaultDir when a call gives no workingDir.
   */
  String currentDir

  /**
   * ctor
   * options - HashMap Override default behavior
   * - defaultDir - String default <cwd>
   */
  ProcessRunner(Map options) {
    defaultDir = new File('.')
    // Safe navigation lets options be null, which leaves the default as '.'.
    if (options?.defaultDir != null)
      defaultDir = new File(options.defaultDir)
    else if (this.defaultDefaultDir != null)
      defaultDir = new File(this.defaultDefaultDir)
  }

  String asPath(String path) {
    // Round-tripping through File uses the platform separator, e.g. 'bin/x.bat' becomes
    // 'bin\x.bat' on Windows.
    new File(path).path
  }

  /**
   * Copy another process' stream to STDOUT
   */
  Thread printStream(InputStream ins) {
    captureStreamInternal(ins) { line -> println line }
  }

  /**
   * Copy another process' stream to a Writer
   */
  Thread captureStream(InputStream ins, Writer out) {
    def outp = new PrintWriter(out)
    captureStreamInternal(ins) { line -> outp.println line }
  }

  Thread captureStreamInternal(InputStream ins, cl) {
    // Each stream is read on its own thread, so stdout and stderr drain concurrently while run
    // waits on the process.
    Thread.start {
      def reader = new BufferedReader(new InputStreamReader(ins))
      reader.eachLine { line -> cl.call(line) }
    }
  }

  /**
   * Example: '/usr/bin' is absolute on every platform; 'C:\x' and '\x' are absolute only when
   * windows is true; 'a/b' is relative.
   */
  static boolean isRelativeInternal(String path, boolean windows) {
    !(
      (path =~ /^\//) ||
      windows && (path =~ /((?i)^([a-z]:)?[\\\/])/)
    )
  }

  boolean isRelative(String path) {
    isRelativeInternal(path, isWindows)
  }

  /**
   * makes a processbuilder friendly argument array, executes cmd shim for .bat
   */
  def getProcessArgs(Object... oargs) {
    Map options = [:]
    def largs = oargs.toList()

    // options first
    if (oargs.length > 0 && (oargs[0] instanceof Map)) {
      // The caller's map is copied, so the workingDir assigned below stays out of it.
      options += oargs[0]
      largs.remove(0)
    }

    // make list flat, expanding lists of lists inline
    largs = largs.flatten()

    // convert executables to local filesystem
    if (largs.size() > 0)
      largs[0] = asPath(largs[0])

    // based on options, run with cmd shim
    if (isWindows && !options.noscript)
      // Nests the list; the flatten that follows turns ['cmd','/c',['a','b']] into cmd /c a b.
      largs = ['cmd', '/c', largs]

    // convert all parameters to String type
    String[] args = largs.flatten().collect { it as String }

    // assign current working dir
    if (options.workingDir == null && this.currentDir != null)
      options.workingDir = this.currentDir
    if (options.workingDir == null)
      options.workingDir = defaultDir.absolutePath
    else if (isRelative(options.workingDir)) {
      // A relative workingDir resolves against defaultDir, not against currentDir or the JVM's
      // directory.
      options.workingDir = new File(defaultDir, options.workingDir).absolutePath
    }

    [options, args]
  }

  def cd(String dir) {
    this.currentDir = dir
    dir
  }

  /**
   * Run a process, waiting for completion
   */
  Integer run(Object... oargs) {
    def o = getProcessArgs(oargs)
    Map options = o[0]
    String[] args = o[1]

    def pb = new ProcessBuilder(args)
    if (options.workingDir) {
      pb.directory(new File(options.workingDir))
      if (!options.silent)
        println "=> [workingDir: ${options.workingDir}]"
    }

    if (options.environment != null) {
      Map env = pb.environment()
      options.environment.each { k, v ->
        env.put(k, v)
        if (!options.silent)
          println "=> [env: $k=$v]"
      }
    }

    // echo
    if (!options.silent)
      println '=> ' + args.join(' ')

    def p = pb.start()
    def out = null
    def err = null
    if (options.captureStreams != null) {
      if (!(options.captureStreams instanceof List))
        throw new IllegalArgumentException('captureStreams must be a List')
      def outw = null
      def errw = null
      switch (options.captureStreams.size()) {
        case 0:
          outw = new StringWriter()
          errw = new StringWriter()
          // With an empty list, new StringWriters are appended so the caller can read the output
          // from its own list after run returns.
          options.captureStreams << outw << errw
        break
        case 1:
          // A single writer receives both streams, interleaved as the two threads read lines.
          outw = errw = options.captureStreams[0]
        break
        case 2:
          outw = options.captureStreams[0]
          errw = options.captureStreams[1]
        break
        default:
          throw new IllegalArgumentException('captureStreams must have at most two elements')
      }
      out = captureStream(p.in, outw)
      err = captureStream(p.err, errw)
    }
    else {
      out = printStream(p.in)
      err = printStream(p.err)
    }

    p.waitFor()
    Integer result = p.exitValue()
    // Joining after waitFor makes sure all output is copied before run returns or throws.
    out.join()
    err.join()

    // Nonzero exits raise unless ignoreExitValue is set, so only those callers ever see a nonzero
    // result.
    if (!options.ignoreExitValue && result != 0)
      throw new RuntimeException(args.join(' ') + ' failed')

    result
  }

  /**
   * Runs a closure in the process delegate context
   */
  def call(cl) {
    def old_d = cl.getDelegate()
    def old_r = cl.getResolveStrategy()
    // DELEGATE_FIRST resolves run, cd and the other members against this runner before the
    // closure's owner.
    cl.setDelegate(this)
    cl.setResolveStrategy(Closure.DELEGATE_FIRST)
    cl()
    cl.setDelegate(old_d)
    cl.setResolveStrategy(old_r)
  }
}
