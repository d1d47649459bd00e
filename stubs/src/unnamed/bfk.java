// Stand-in for the resume-failed cause of the file-download library the app was built with (its
// calls match OkDownload's ResumeFailedCause), under the name the app's code uses. Only named by a
// listener signature; the bfd stand-in never resumes, so it has no values.
package unnamed;

public enum bfk {
}
