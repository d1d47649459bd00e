// Stand-in for the breakpoint info of the file-download library the app was built with (its calls
// match OkDownload's BreakpointInfo), under the name the app's code uses. Only named by a listener
// signature; the bfd stand-in keeps no breakpoints.
package unnamed;

public class bfq {
}
