// Stand-in for the Umeng update SDK's UpdateResponse: details of an available update. The stand-in
// agent never reports one, so it carries nothing.
package com.umeng.update;

public class UpdateResponse {
}
