// Stand-in for the Tapjoy SDK's purchase/reward action request (the Tapjoy stand-in sends none).
package com.tapjoy;

public interface TJActionRequest {
}
