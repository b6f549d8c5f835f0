/*
 * Declares a Property subtype that adds no state or behavior of its own.
 */
package com.sybase.messaging.common.persist;

class DeletedProperty extends Property {}
