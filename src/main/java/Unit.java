/*
 * Holds a fighter's combat stats, kept in range by the setters, and saves or loads them in a full
 * or an hp-only form. The static resolveAttack runs computeHitFlags, then computeDamage, which
 * calls damageFactor. They share their results through BattleController statics: effectFlags,
 * hitChance, critChance, pendingPayout and tickIncrement. computeDamage reads the critical bit
 * that computeHitFlags has just set in effectFlags, so the two must run in that order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Unit {
   public static int defaultFlag = 1;
   public int power;
   public int skill;
   public int agility;
   public int hp;
   public int maxHp;
   public int weapon;

   public Unit() {
   }

   /**
    * maxHp is set before hp because setHp clamps to the current maxHp. A new unit always starts at
    * full health.
    */
   public Unit(int maxHp, int agility, int power, int skill) {
      this.setMaxHp(maxHp);
      this.setHp(maxHp);
      this.setAgility(agility);
      this.setPower(power);
      this.setSkill(skill);
   }

   /**
    * Stats pass through the constructor, so they are clamped again. For example, an agility of 300
    * from scaleStats becomes 255. hp is then assigned directly to keep the current health rather
    * than full health.
    */
   public final Unit copy() {
      Unit result;
      (result = new Unit(this.maxHp, this.agility, this.power, this.skill)).hp = this.hp;
      result.weapon = this.weapon;
      return result;
   }

   /**
    * The upper bound is read from maxHp, so lowering maxHp later does not lower hp by itself.
    */
   public final void setHp(int value) {
      if (value < 0) {
         value = 0;
      } else if (value > this.maxHp) {
         value = this.maxHp;
      }

      this.hp = value;
   }

   public final void setMaxHp(int value) {
      if (value < 0) {
         value = 0;
      } else if (value > 999) {
         value = 999;
      }

      this.maxHp = value;
   }

   /**
    * Agility, power and skill share the range 0 to 255.
    */
   public final void setAgility(int value) {
      if (value < 0) {
         value = 0;
      } else if (value > 255) {
         value = 255;
      }

      this.agility = value;
   }

   public final void setPower(int value) {
      if (value < 0) {
         value = 0;
      } else if (value > 255) {
         value = 255;
      }

      this.power = value;
   }

   public final void setSkill(int value) {
      if (value < 0) {
         value = 0;
      } else if (value > 255) {
         value = 255;
      }

      this.skill = value;
   }

   /**
    * The setters are bypassed. Doubling 200 gives 400, above the setter limit, and halving 7 gives
    * 3.
    */
   public final void scaleStats(boolean halve) {
      if (halve) {
         this.agility >>= 1;
         this.power >>= 1;
         this.skill >>= 1;
      } else {
         this.agility <<= 1;
         this.power <<= 1;
         this.skill <<= 1;
      }
   }

   /**
    * The weighted sum is divided by 50 and rounded up. Example: agility 10, power 10, skill 10 and
    * maxHp 100 give (100 + 60 + 500 + 49) / 50 = 14.
    */
   public final int rating() {
      return ((this.agility + this.power) * 5 + this.skill * 6 + this.maxHp * 5 + 49) / 50;
   }

   /**
    * The field order must match write. Values are stored without clamping, and readByte is signed,
    * so a stored byte above 127 reads back as negative.
    */
   public final void read(DataInputStream in, boolean full) throws IOException {
      if (full) {
         this.power = in.readByte();
         this.skill = in.readByte();
         this.agility = in.readByte();
         this.weapon = in.readByte();
         this.maxHp = in.readShort();
      }

      this.hp = in.readShort();
   }

   public final void write(DataOutputStream out, boolean full) throws IOException {
      if (full) {
         out.writeByte(this.power);
         out.writeByte(this.skill);
         out.writeByte(this.agility);
         out.writeByte(this.weapon);
         out.writeShort(this.maxHp);
      }

      out.writeShort(this.hp);
   }

   /**
    * pendingPayout is cleared first, so a miss leaves it at 0. Bits 1 and 2 mark a normal or a
    * critical hit. Bit 128 marks a hit that did no damage, for example when damageFactor returns
    * 0.
    */
   public static final void resolveAttack(Unit attacker, Unit target, boolean atPlayer, int distance, int attackType) {
      BattleController.pendingPayout = 0;
      int hitFlags = 0;
      if (((hitFlags = computeHitFlags(attacker, target, atPlayer, distance)) & 3) != 0) {
         int damage = 0;
         if ((damage = computeDamage(attacker, target, atPlayer, attackType)) == 0) {
            hitFlags |= 128;
         }

         BattleController.effectFlags = hitFlags;
         BattleController.pendingPayout = damage;
      }
   }

   /**
    * Returns effectFlags with bit 1 for a normal hit or bit 2 for a critical, or with bit 512 for
    * out of range. The hit threshold is kept in hitChance and the critical chance in critChance.
    */
   private static int computeHitFlags(Unit attacker, Unit target, boolean atPlayer, int distance) {
      // weaponStats holds 10 bytes per weapon: offset 0 is minimum damage, 1 is maximum damage,
      // and 2 and 3 are the lowest and highest usable range bands. Weapon 3 uses entries 30 to 33.
      int statBase = attacker.weapon * 10;
      int rangePenalty = 0;
      // The penalty is how many bands lie outside the weapon's band range. With bands 1 to 3, band
      // 5 gives a penalty of 2.
      int band = BattleController.rangeIndex(distance);
      if (band < BattleController.weaponStats[statBase + 2]) {
         rangePenalty = BattleController.weaponStats[statBase + 2] - band;
      } else if (band > BattleController.weaponStats[statBase + 3]) {
         rangePenalty = band - BattleController.weaponStats[statBase + 3];
      }

      // Flag 8 ignores range. Weapons with a single allowed band, or flag 32, reject any
      // out-of-range attack outright instead of applying a penalty.
      if ((BattleController.effectFlags & 8) != 0) {
         rangePenalty = 0;
      } else if (BattleController.weaponStats[statBase + 2] == BattleController.weaponStats[statBase + 3]
         || (BattleController.effectFlags & 32) != 0) {
         if (rangePenalty > 0) {
            BattleController.effectFlags |= 512;
            return BattleController.effectFlags;
         }
      }

      // Example: skill 15 against agility 12 adds 30 to the weapon's base accuracy. Weapons 2 and
      // 3 (mask 12) lose 38 more beyond thresholds[1].
      BattleController.hitChance = BattleController.accuracy(attacker.weapon);
      BattleController.hitChance += 6 * (attacker.skill - 10);
      BattleController.hitChance -= 4 * (target.agility - 12);
      if ((1 << attacker.weapon & 12) != 0 && distance > BattleController.thresholds[1]) {
         BattleController.hitChance -= 38;
      }

      // Each band outside the weapon's range costs 64 points of hit chance. The floor of 1 keeps a
      // tiny chance to hit.
      BattleController.hitChance -= 64 * rangePenalty;
      if (BattleController.hitChance < 1) {
         BattleController.hitChance = 1;
      }

      // && binds tighter than ||, so criticals are off for weapon 1, or when the player is the
      // target on difficulty 4. Otherwise skill 30 against agility 10 gives 60.
      if (atPlayer && Options.difficulty == 4 || attacker.weapon == 1) {
         BattleController.critChance = 0;
      } else {
         BattleController.critChance = 6 * (attacker.skill - 20);
         BattleController.critChance -= 3 * (target.agility - 10);
         if (BattleController.critChance < 1) {
            BattleController.critChance = 1;
         }
      }

      short roll = App.nextRandom();
      // A miss needs the roll above the threshold. Flag 2048 forces a hit at band 0 or 1 unless
      // Game.flags[12] is set and the player is not the target, and weapon 33 always hits.
      if ((0 == (BattleController.effectFlags & 2048) || !atPlayer && Game.flags[12] > 0 || band > 1)
         && roll > BattleController.hitChance
         && attacker.weapon != 33) {
         // Each miss at band 1 increases Game.threatCount.
         if (band == 1) {
            Game.threatCount++;
         }

         return BattleController.effectFlags;
      } else {
         short secondRoll = App.nextRandom();
         int hitType;
         if (secondRoll < BattleController.critChance) {
            hitType = 2;
         } else {
            hitType = 1;
         }

         BattleController.effectFlags |= hitType;
         return BattleController.effectFlags;
      }
   }

   /**
    * On difficulty 4, minimum damage loses a quarter, rounded down, so 10 becomes 8. A critical
    * uses twice the maximum damage instead of a roll.
    */
   public static final int computeDamage(Unit attacker, Unit target, boolean atPlayer, int attackType) {
      int statBase = attacker.weapon * 10;
      int minDamage = BattleController.weaponStats[statBase + 0];
      if (Options.difficulty == 4) {
         minDamage -= minDamage >> 2;
      }

      int damage = minDamage;
      byte maxDamage = BattleController.weaponStats[statBase + 1];
      if ((BattleController.effectFlags & 2) != 0) {
         damage = maxDamage * 2;
      } else if (maxDamage != minDamage) {
         damage = damage + App.nextRandom() % (maxDamage - minDamage);
      }

      // Flag 16 turns off the power bonus. Power 30 adds 5.
      if ((BattleController.effectFlags & 16) == 0 && attacker.power > 20) {
         damage += (attacker.power - 20) / 2;
      }

      // Flag 2048 adds the maximum damage. For weapons 2 and 3 it adds twice that on about half
      // the rolls.
      if ((BattleController.effectFlags & 2048) != 0) {
         if ((1 << attacker.weapon & 12) != 0 && (App.nextRandom() & 1) == 0) {
            damage += maxDamage * 2;
         } else {
            damage += maxDamage;
         }
      }

      int factor;
      if ((factor = damageFactor(attacker.weapon, target, attackType)) == 0) {
         return 0;
      } else {
         // The critical bonus is in 8.8 units. Skill 35 adds 24, about 9 percent.
         if ((BattleController.effectFlags & 2) != 0 && attacker.skill > 25) {
            factor += 12 * (attacker.skill - 25) / 5;
         }

         // The factor is 8.8 fixed point, so damage 10 at factor 256 gives 2560 × 256 >> 16 = 10.
         // A negative result skips defense and is returned as it stands.
         int dealt = (damage << 8) * factor >> 16;
         if (dealt < 0) {
            BattleController.pendingPayout = dealt;
            return dealt;
         } else {
            if (dealt < 1) {
               dealt = 1;
            }

            // Agility above 20 gives one defense point per 4, e.g. 28 gives 2. Terrain bonus is
            // added only to the player's defense during his combo, halved in mode 2 for certain
            // weapons.
            int defense = (target.agility - 20) / 4;
            if (defense < 0) {
               defense = 0;
            }

            if (atPlayer && Game.combo > 0) {
               int mode = Game.getMode();
               int bonus = Game.getTerrainBonus(mode, 0);
               if (Game.getMode() == 2
                  && (attacker.weapon == 18
                     || attacker.weapon == 23
                     || attacker.weapon == 26
                     || attacker.weapon == 27
                     || attacker.weapon == 29
                     || (BattleController.effectFlags & 256) != 0)) {
                  bonus >>= 1;
               }

               defense += bonus;
               // tickIncrement is 1 only when the player is hit during a combo, and 0 in every
               // other case.
               BattleController.tickIncrement = 1;
            } else {
               BattleController.tickIncrement = 0;
            }

            // Penetration scales defense out of 256. Defense 4 at penetration 128 absorbs 2.
            // Absorption never exceeds dealt, and the final result is capped at 999.
            int absorbed = defense * BattleController.penetration(attacker.weapon) >> 8;
            absorbed = dealt > absorbed ? absorbed : dealt;
            int result;
            if ((result = dealt - absorbed) < 0) {
               result = 0;
            }

            if (result > 999) {
               result = 999;
            }

            BattleController.pendingPayout = result;
            return result;
         }
      }
   }

   // Returns the percentage as an 8.8 fixed-point factor
   private static int damageFactor(int weapon, Unit target, int attackType) {
      // Flag 256 forces attackType 4. Some branches test Player.stats's weapon rather than this
      // weapon.
      int weaponBit = 1 << weapon;
      int percent = 100;
      if ((BattleController.effectFlags & 256) != 0) {
         attackType = 4;
      }

      // Mask 96 selects weapons 5 and 6, and mask 12 selects weapons 2 and 3. Cases 3 and 15 share
      // one rule, and so do 7 and 12. A return of 0 marks an immune pairing.
      switch (attackType) {
         case 0:
            if ((weaponBit & 96) != 0) {
               percent = 130;
            }
            break;
         case 1:
            if (weapon == 9 || weapon == 3) {
               percent = 150;
            }
            break;
         case 2:
            if (weapon == 7) {
               percent = 125;
            } else if (weapon != 0 && (weaponBit & 96) == 0) {
               if (weapon == 1 || weapon == 2) {
                  percent = 75;
               }
            } else {
               percent = 110;
            }
            break;
         case 3:
         case 15:
            if (weapon != 7 && weapon != 0) {
               if ((weaponBit & 96) != 0) {
                  percent = 110;
               } else if (weapon == 1) {
                  percent = 50;
               }
            } else {
               percent = 125;
            }
            break;
         case 4:
            if (weapon == 0) {
               percent = 120;
            } else if ((weaponBit & 12) != 0) {
               percent = 50;
            } else if (weapon == 1) {
               percent = 30;
            } else if ((weaponBit & 96) != 0) {
               percent = 80;
            } else if (weapon == 10 || weapon == 9) {
               return 0;
            }
            break;
         case 5:
            if (weapon != 7 && weapon != 9) {
               if (weapon == 0) {
                  percent = 60;
               }
            } else {
               percent = 125;
            }
            break;
         case 6:
            if (weapon == 7) {
               percent = 150;
            } else if ((weaponBit & 96) != 0) {
               percent = 125;
            } else if ((1 << Player.stats.weapon & 12) != 0) {
               percent = 70;
            } else if (weapon == 1) {
               percent = 50;
            }
            break;
         case 7:
         case 12:
            if (weapon != 0 && (weaponBit & 96) == 0) {
               if (weapon == 3 || weapon == 10 || weapon == 9) {
                  percent = 75;
               }
            } else {
               percent = 150;
            }
            break;
         case 8:
            if (weapon == 9) {
               return 0;
            }

            if ((weaponBit & 96) != 0) {
               percent = 50;
            } else if ((1 << Player.stats.weapon & 12) != 0) {
               percent = 75;
            } else if (weapon == 1) {
               percent = 150;
            }
            break;
         case 9:
            if (weapon == 7) {
               percent = 130;
            } else if ((weaponBit & 96) != 0) {
               percent = 120;
            } else if (weapon != 9) {
               if (weapon != 1 && (1 << Player.stats.weapon & 12) == 0) {
                  if (weapon == 0) {
                     percent = 25;
                  }
               } else {
                  percent = 50;
               }
            } else {
               return 0;
            }
            break;
         default:
            break;
      }

      // Difficulty 4 removes bonuses above 100 percent but keeps reductions.
      if (Options.difficulty == 4 && percent > 100) {
         percent = 100;
      }

      // This equals percent × 256 / 100, so 100 gives 256, 150 gives 384, and 75 gives 192.
      return (percent << 16) / 25600;
   }
}
