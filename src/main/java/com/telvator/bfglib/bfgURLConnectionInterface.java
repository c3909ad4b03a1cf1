package com.telvator.bfglib;

/**
 * The connection as its listeners see it; they tell their requests apart by identity.
 */
public interface bfgURLConnectionInterface
{
}
