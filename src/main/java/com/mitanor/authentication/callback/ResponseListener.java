package com.mitanor.authentication.callback;

import org.json.JSONObject;

/**
 * Result of an AuthApi request, called on the request's worker thread.
 */
public interface ResponseListener {

  /** code 0: the answer's "data" object. */
  void onSuccess(JSONObject jsonObject);

  /** Any other code, with the server's message. */
  void onFailure(int errCode, String errMsg);

  /** No connection, a status other than 200, or an answer that is not the JSON envelope. */
  void onError();
}
