/*
 * Converts between JSON numbers and Integer entities: integers pass through unchanged, while
 * fromJson truncates through intValue, so 2.9 becomes 2.
 */
package com.apptimize;

public class NumberConverter implements Converter<Number, Integer> {

  @Override
  public Number toJson(Integer integer) {
    return integer;
  }

  @Override
  public Integer fromJson(Number number) {
    return number.intValue();
  }

  @Override
  public Class<Number> getJsonClass() {
    return Number.class;
  }

  @Override
  public Class<Integer> getEntityClass() {
    return Integer.class;
  }
}
