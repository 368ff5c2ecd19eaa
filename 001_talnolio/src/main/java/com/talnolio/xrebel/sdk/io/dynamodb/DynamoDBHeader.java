package com.talnolio.xrebel.sdk.io.dynamodb;

/**
 * The HTTP headers that mark a DynamoDB call: ResponseHeader names the operation
 * ("DynamoDB_20120810.PutItem"), RequestHeader the SDK's id of the request. toString is the header
 * name too, as the processors paste the constant into generated code.
 */
public enum DynamoDBHeader {
  ResponseHeader("X-Amz-Target"),
  RequestHeader("amz-sdk-invocation-id");

  private final String value;

  DynamoDBHeader(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return value;
  }
}
