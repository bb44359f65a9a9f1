/*
 * Reacts to a form-switch result on the client main thread and shows the server's text above the
 * hotbar, but only for failures.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.network.FormSwitchResultPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 切换失败时在快捷栏上方显示服务端给出的文本；成功时新的形态列表随后同步过来。 */
public final class FormSwitchResultClient {
    private FormSwitchResultClient() {}

    public static void handle(FormSwitchResultPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            // Success is silent, and so is an empty message. A missing player, such as before
            // joining a world, also skips the message instead of failing.
            if (!packet.success() && !packet.message().isEmpty() && mc.player != null) {
                mc.player.displayClientMessage(Component.literal(packet.message()), true);
            }
        });
    }
}
