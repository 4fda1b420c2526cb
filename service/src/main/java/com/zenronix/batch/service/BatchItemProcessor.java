/*
 * Generic contract for handling a whole list of items in one call, returning an untyped Object.
 */
package com.zenronix.batch.service;

import java.util.List;

public interface BatchItemProcessor<T> {

    Object batchProcess(List<T> items);
}
