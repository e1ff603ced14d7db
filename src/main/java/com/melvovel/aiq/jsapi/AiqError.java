/*
 * Fixed set of error kinds, each a plain constant without data.
 */
package com.melvovel.aiq.jsapi;

public enum AiqError {
	IdNotFoundError,
	ConnectionError,
    ResourceNotFoundError,
    NameNotFoundError,
    InvalidArgumentError,
    ContainerError,
    OutOfMemoryError,
}
