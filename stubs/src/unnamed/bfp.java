// Stand-in for the end cause of a download in the file-download library the app was built with
// (its calls match OkDownload's EndCause), under the name the app's code uses.
package unnamed;

public enum bfp {
    COMPLETED, ERROR, CANCELED
}
