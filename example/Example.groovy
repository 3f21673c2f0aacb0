// Shows a caller using ProcessRunner; run it with the README's example command.
import com.talsatra.releng.processrunner.ProcessRunner

def runner = new ProcessRunner([:])

// The output is printed, after the echo of the working directory and the command line.
runner.run([environment: [GREETER: 'a child']], 'sh', '-c', 'echo hello from $GREETER')

// The output is captured: an empty list receives a writer for stdout and one for stderr.
def streams = []
runner.run([silent: true, captureStreams: streams], 'sh', '-c', 'echo captured; echo oops >&2')
println "stdout: ${streams[0].toString().trim()}, stderr: ${streams[1].toString().trim()}"

// The closure form: run and cd unqualified, with cd setting the directory of later runs.
def tmp = System.getProperty('java.io.tmpdir')
runner {
  cd tmp
  run 'pwd'
}
