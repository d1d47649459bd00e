// Stand-in for the download listener of the file-download library the app was built with (its
// calls match OkDownload's DownloadListener), under the name the app's code uses. The signatures are
// the ones the app overrides; the bfd stand-in calls a(task) at the start, b(task, block, bytes) with
// each new chunk's byte count and a(task, cause, exception) at the end.
package unnamed;

import java.util.List;
import java.util.Map;

public interface bfb {
    void a(bfd task);

    void b(bfd task, int blockIndex, long increaseBytes);

    void c(bfd task, int blockIndex, long contentLength);

    void a(bfd task, int blockIndex, long contentLength);

    void a(bfd task, bfp cause, Exception realCause);

    void a(bfd task, int blockIndex, int responseCode, Map<String, List<String>> responseHeaders);

    void b(bfd task, int blockIndex, Map<String, List<String>> requestHeaders);

    void a(bfd task, Map<String, List<String>> responseHeaders);

    void a(bfd task, int blockIndex, Map<String, List<String>> requestHeaders);

    void a(bfd task, bfk cause, bfq info);

    void a(bfd task, bfk cause);
}
