package com.solnonia.pt.gamecashflow.model;

/**
 * Stand-in for the carrier cash flow's result codes.
 */
public enum Result {
	PAY_SUCCESS
}
