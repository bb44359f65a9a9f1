package com.example.generichenshin;

import com.example.generichenshin.client.GenericHenshinConfigScreen;
import com.example.generichenshin.config.HenshinConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

/**
 * 通用变身（Kamen Rider Craft 附属）主类：注册内容，并把各部分接到 mod 总线与游戏总线上。
 */
@Mod(GenericHenshinMod.MODID)
public final class GenericHenshinMod {
    public static final String MODID = "generic_henshin";
    public static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    public GenericHenshinMod(IEventBus modBus, ModContainer container) {
        LOGGER.info("Generic Henshin starting");
        NeoForge.EVENT_BUS.register(HenshinConfig.class);
        if (FMLEnvironment.dist.isClient()) {
            container.registerExtensionPoint(IConfigScreenFactory.class,
                    (IConfigScreenFactory) (c, parent) -> GenericHenshinConfigScreen.create(parent));
        }
    }
}
