// Stand-in for the Facebook SDK's GraphRequestBatch: requests run together.
package com.facebook;

import java.util.ArrayList;

/**
 * Only a list in this stub: unlike the SDK's GraphRequestBatch, it has no way to execute its
 * requests.
 */
public class GraphRequestBatch extends ArrayList<GraphRequest> {
}
