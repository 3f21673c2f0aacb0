/*
 * These tests run real shell commands (sh, pwd, printf) through ProcessRunner and check what
 * reaches System.out or the writers passed in captureStreams. Each test gets its own temp
 * directory and runner. cleanUp resets the static defaultDefaultDir and deletes the directory, so
 * no test inherits another's state. The helpers stdout and pwd capture, in turn, printed output
 * and the child's working directory.
 */
package com.talsatra.releng.processrunner

import org.junit.After
import org.junit.Test

import static org.junit.Assert.*

class ProcessRunnerTest {
  File dir = File.createTempDir()
  ProcessRunner runner = new ProcessRunner([:])

  @After
  void cleanUp() {
    // The relative-working-dir test sets this static, and later runners would otherwise resolve
    // directories against it.
    ProcessRunner.defaultDefaultDir = null
    dir.deleteDir()
  }

  String stdout(Closure cl) {
    def old = System.out
    def buffer = new ByteArrayOutputStream()
    // Autoflush makes each println land in the buffer at once, and the finally block restores
    // System.out even when the closure throws.
    System.setOut(new PrintStream(buffer, true))
    try { cl() } finally { System.setOut(old) }
    buffer.toString()
  }

  String pwd(ProcessRunner r, Map options = [:]) {
    def streams = []
    // The + builds a new map, so the caller's options stay untouched; silent keeps the echo lines
    // out, and streams[0] becomes the stdout writer.
    r.run(options + [silent: true, captureStreams: streams], 'pwd')
    streams[0].toString().trim()
  }

  @Test
  void runEchoesTheSettingsAndCommandThenPrintsBothStreams() {
    def result
    def lines = stdout { result = runner.run([workingDir: dir.path], 'sh', '-c', 'echo out; echo err >&2') }.readLines()
    assertEquals(0, result)
    // The echo prints the options map first, then the command with its arguments joined by spaces.
    assertEquals(["=> [workingDir: ${dir.path}]".toString(), '=> sh -c echo out; echo err >&2'], lines.take(2))
    // The test treats the order of the two streams' lines as unspecified, so it sorts them before
    // comparing.
    assertEquals(['err', 'out'], lines.drop(2).sort())
    assertEquals('quiet\n', stdout { runner.run([silent: true], 'printf', 'quiet\\n') })
  }

  @Test
  void captureStreamsFillsTheCallersWriters() {
    def script = ['sh', '-c', 'echo out; echo err >&2']
    def appended = []
    runner.run([silent: true, captureStreams: appended], script)
    // An empty list is filled with two writers, stdout first and stderr second.
    assertEquals(['out\n', 'err\n'], appended*.toString())
    def both = new StringWriter()
    // A single writer receives both streams.
    runner.run([silent: true, captureStreams: [both]], script)
    assertEquals(['err', 'out'], both.toString().readLines().sort())
    def out = new StringWriter(), err = new StringWriter()
    runner.run([silent: true, captureStreams: [out, err]], script)
    assertEquals(['out\n', 'err\n'], [out, err]*.toString())
  }

  @Test
  void captureStreamsRejectsANonListAndMoreThanTwoWriters() {
    def e = assertThrows(IllegalArgumentException) { runner.run([silent: true, captureStreams: 'x'], 'true') }
    assertEquals('captureStreams must be a List', e.message)
    e = assertThrows(IllegalArgumentException) { runner.run([silent: true, captureStreams: [1, 2, 3]], 'true') }
    assertEquals('captureStreams must have at most two elements', e.message)
  }

  @Test
  void aNonzeroExitThrowsAfterTheOutputIsCopiedUnlessIgnored() {
    def streams = []
    // The message is the joined command followed by "failed", and streams[0] already holds
    // "before", so output was copied before the throw.
    def e = assertThrows(RuntimeException) { runner.run([silent: true, captureStreams: streams], 'sh', '-c', 'echo before; exit 3') }
    assertEquals('sh -c echo before; exit 3 failed', e.message)
    assertEquals('before\n', streams[0].toString())
    assertEquals(3, runner.run([silent: true, ignoreExitValue: true], 'sh', '-c', 'exit 3'))
  }

  @Test
  void environmentReachesTheChildAndIsEchoed() {
    def streams = []
    def out = stdout { runner.run([environment: [ONE: '1', TWO: '2'], captureStreams: streams], 'sh', '-c', 'echo $ONE$TWO') }
    assertEquals('12\n', streams[0].toString())
    // Each environment entry is echoed on its own line, in map order.
    assertTrue(out.contains('=> [env: ONE=1]\n=> [env: TWO=2]\n'))
  }

  @Test
  void aRelativeWorkingDirResolvesAgainstDefaultDirFromOptionsThenTheStaticThenDot() {
    def sub = new File(dir, 'sub')
    sub.mkdir()
    ProcessRunner.defaultDefaultDir = '/'
    // The defaultDir option outranks the static '/', so 'sub' resolves to dir/sub.
    assertEquals(sub.canonicalPath, pwd(new ProcessRunner(defaultDir: dir.path), [workingDir: 'sub']))
    ProcessRunner.defaultDefaultDir = dir.path
    assertEquals(dir.canonicalPath, pwd(new ProcessRunner([:])))
    ProcessRunner.defaultDefaultDir = null
    // With null options and a null static, resolution falls back to the current directory.
    assertEquals(new File('.').canonicalPath, pwd(new ProcessRunner(null)))
  }

  @Test
  void cdSetsTheDirectoryOfLaterRuns() {
    runner.cd(dir.path)
    assertEquals(dir.canonicalPath, pwd(runner))
    // The list already holds a writer, so both runs append to that same writer.
    def streams = [new StringWriter()], shared = [silent: true, captureStreams: streams]
    runner.run(shared, 'pwd')
    runner.cd('/')
    runner.run(shared, 'pwd')
    assertEquals([dir.canonicalPath, '/'], streams[0].toString().readLines())
  }

  @Test
  void callRunsAClosureWithRunAndCdUnqualifiedAndRestoresIt() {
    def streams = []
    def cl = { cd dir.path; run([silent: true, captureStreams: streams], 'pwd') }
    def delegate = cl.delegate, strategy = cl.resolveStrategy
    runner(cl)
    assertEquals(dir.canonicalPath, streams[0].toString().trim())
    assertSame(delegate, cl.delegate)
    assertEquals(strategy, cl.resolveStrategy)
  }

  @Test
  void getProcessArgsTakesTheOptionsFlattensAndMakesStrings() {
    def options = [silent: true]
    // Nested lists are flattened and values stringified, e.g. ['-n', [3]] gives '-n', '3', and 4.5
    // gives '4.5'.
    def (taken, args) = runner.getProcessArgs(options, 'bin/tool', ['-n', [3]], 4.5)
    assertEquals(new File('.').absolutePath, taken.workingDir)
    // The caller's map is unchanged, so getProcessArgs does not remove the options it takes.
    assertEquals([silent: true], options)
    assertEquals(['bin/tool', '-n', '3', '4.5'], args as List)
  }

  @Test
  void isRelativeInternalKnowsEachPlatformsAbsolutePaths() {
    [true, false].each { windows ->
      assertFalse(ProcessRunner.isRelativeInternal('/usr/bin', windows))
      assertTrue(ProcessRunner.isRelativeInternal('a/b', windows))
      // Drive-letter and leading-backslash paths count as absolute only when the windows flag is
      // true.
      ['C:\\x', '\\x'].each { assertEquals(!windows, ProcessRunner.isRelativeInternal(it, windows)) }
    }
  }
}
