// Stands in for Google Play billing: the products a user owns. The stand-in's inventory is empty.
package com.galvitec.followers.util;

public class Inventory {
}
