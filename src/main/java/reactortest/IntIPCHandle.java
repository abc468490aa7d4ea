/*
 * IPCHandle specialised to Integer, built by passing -1 to its superclass.
 */
package reactortest;

class IntIPCHandle extends IPCHandle<Integer> {
	IntIPCHandle () {
		super(-1);
	}
}
