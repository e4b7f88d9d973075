// Stand-in for the Paper server API, for building, running and testing here; never shipped.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** A dropped item; its stack is handed out and taken in as a copy. */
public class Item extends Entity {

    private ItemStack stack;
    private int pickupDelay;

    public Item(ItemStack stack) {
        super(EntityType.ITEM);
        setItemStack(stack);
    }

    public ItemStack getItemStack() {
        return new ItemStack(stack);
    }

    public void setItemStack(ItemStack stack) {
        this.stack = new ItemStack(stack);
    }

    public int getPickupDelay() {
        return pickupDelay;
    }

    public void setPickupDelay(int ticks) {
        pickupDelay = ticks;
    }
}
