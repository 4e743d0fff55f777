package com.belretec.common;

/**
 * Base of the SDK's presenters.
 */
public class BasePresenter {
}
