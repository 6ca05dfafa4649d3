/*
 * Pairs an HTTP status code with message text. Both are set only in the constructor, and toString
 * prints them as RockResponse{http_code=..., message='...'}.
 */
package fr.evvizo.android.rock.services;

public class RockResponse {
  private int httpCode;
  private String message;

  public RockResponse(int httpCode, String message) {
    this.httpCode = httpCode;
    this.message = message;
  }

  public int getHttpCode() {
    return this.httpCode;
  }

  public String getMessage() {
    return this.message;
  }

  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("RockResponse{http_code=");
    builder.append(this.httpCode);
    builder.append(", message=\'");
    builder.append(this.message);
    builder.append('\'');
    builder.append('}');
    return builder.toString();
  }
}
