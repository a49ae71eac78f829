package com.draratia.governance.governance.model;

/**
 * Platform of an AppPlatform; the library reads none of its fields.
 */
public class Platform {
}
