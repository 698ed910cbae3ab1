// Stand-in for a Caldroid under the package com.caldroid (no registry serves one): the listener of
// the served Caldroid 3.0.1 under the name that the app uses.
package com.caldroid;

public abstract class CaldroidListener extends com.roomorama.caldroid.CaldroidListener {
}
