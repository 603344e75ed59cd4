// Stand-in for the Baidu location SDK (com.baidu.location), which is not in the repository:
// only the members the app calls. The listener that receives a position (or null when there is none).
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
