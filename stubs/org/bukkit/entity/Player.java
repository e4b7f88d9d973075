// Stand-in for the Paper server API, for building, running and testing here; never shipped.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;

/** A player holding a fixed set of permissions; it keeps the plain text of what it is sent. */
public class Player extends Entity implements CommandSender {

    private final Set<String> permissions;
    private final List<String> messages = new ArrayList<>();

    public Player(String... permissions) {
        super(EntityType.PLAYER);
        this.permissions = Set.of(permissions);
    }

    @Override
    public void sendMessage(Component message) {
        messages.add(PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        // Bukkit also applies permission defaults; this stub grants only listed nodes.
        return permissions.contains(permission);
    }

    public List<String> messages() {
        return messages;
    }
}
