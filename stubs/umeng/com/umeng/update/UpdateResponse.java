/*
 * Stand-in for the Umeng update SDK (an outside service): the answer to an update check.
 */
package com.umeng.update;

public class UpdateResponse {
}
