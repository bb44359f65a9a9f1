// Stand-in for Minecraft's command dispatcher: the host runs no commands, it records them.
package net.minecraft.commands;

public class Commands {
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        // Only records the text, where Minecraft parses and runs the command; the source must have
        // an entity, or this throws.
        standin.Recorder.record("command by " + source.getEntity().getName().getString() + ": /" + command);
    }
}
