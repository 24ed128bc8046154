package com.ixlatec.util.json;

/**
 * Writer nesting states. The EMPTY and NONEMPTY variants of each container decide whether a comma
 * is needed before the next element. DANGLING_NAME requires a value before the next name.
 */
enum JsonScope {

  /**
   * An array with no elements requires no separators or newlines before it is
   * closed.
   */
  EMPTY_ARRAY, 

  /**
   * A array with at least one value requires a comma and newline before the
   * next element.
   */
  NONEMPTY_ARRAY, 

  /**
   * An object with no name/value pairs requires no separators or newlines
   * before it is closed.
   */
  EMPTY_OBJECT, 

  /**
   * An object whose most recent element is a key. The next element must be a
   * value.
   */
  DANGLING_NAME, 

  /**
   * An object with at least one name/value pair requires a comma and newline
   * before the next element.
   */
  NONEMPTY_OBJECT,

  /**
   * A document without a value yet.
   */
  EMPTY_DOCUMENT,

  /**
   * A document with a single value
   */
  NONEMPTY_DOCUMENT,

  /**
   * A document that's been closed and cannot be accessed.
   */
  CLOSED,
}
